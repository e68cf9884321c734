// Problem B (Maximum), team 01: wrong answer on test 2 (all numbers negative), as the
// maximum starts from 0. A Java solution is a public class Main in Main.java.
import java.util.Scanner;

public class Main {
	public static void main(String[] args) {
		Scanner in = new Scanner(System.in);
		int n = in.nextInt();
		long max = 0;
		for (int i = 0; i < n; i++)
			max = Math.max(max, in.nextLong());
		System.out.println(max);
	}
}
