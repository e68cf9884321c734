/* Problem A (A plus B), team 02: time limit exceeded on test 1 (it never ends). */
#include <stdio.h>

int main(void) {
	long long a, b;
	scanf("%lld %lld", &a, &b);
	for (;;)
		;
	printf("%lld\n", a + b);
	return 0;
}
