/* Problem A (A plus B), team 01: accepted. */
#include <stdio.h>

int main(void) {
	long long a, b;
	scanf("%lld %lld", &a, &b);
	printf("%lld\n", a + b);
	return 0;
}
