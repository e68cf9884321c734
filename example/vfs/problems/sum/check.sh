# Alt checker: check.sh input output answer; exit 0 = accepted, 1 = wrong answer, 2 = presentation error.
# Compares the whitespace-separated tokens of the output and the answer; an empty output is a
# presentation error.
tr -s ' \t\r\n' '\n\n\n\n' <"$2" | sed '/^$/d' >.o
tr -s ' \t\r\n' '\n\n\n\n' <"$3" | sed '/^$/d' >.a
[ -s .o ] || exit 2
cmp -s .o .a && exit 0 || exit 1
