# Testlib-protocol checker: check-testlib.sh input output answer result-file -appes
# Compares the whitespace-separated tokens of the output and the answer and, with -appes, writes
# the verdict as <result outcome="accepted|wrong-answer|presentation-error">comment</result>.
o=$(tr -s ' \t\r\n' '\n\n\n\n' <"$2" | sed '/^$/d')
a=$(tr -s ' \t\r\n' '\n\n\n\n' <"$3" | sed '/^$/d')
if [ -z "$o" ]; then r=presentation-error; c="empty output"; e=2
elif [ "$o" = "$a" ]; then r=accepted; c=ok; e=0
else r=wrong-answer; c="expected $(echo $a), found $(echo $o | cut -c1-40)"; e=1
fi
c=$(printf '%s' "$c" | sed 's/&/\&amp;/g; s/</\&lt;/g; s/>/\&gt;/g')
[ "$5" = "-appes" ] && printf '<?xml version="1.0"?>\n<result outcome="%s">%s</result>\n' "$r" "$c" >"$4"
exit $e
