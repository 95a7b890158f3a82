/*
 * Maps the characters of a job-order expression to operators with binding priorities, so a
 * precedence-driven compile can test a character, look up its operator and compare two operators
 * with cmp.
 */
package cn.briletia.common.rx.inner;

public class JobOrderExpression {

    /**
     * Operators of the job-order expression. A larger priority binds tighter, and '>' and '+' share
     * priority 1.
     */
    public enum Operator {
        /*
        * 操作符					语义
        *	>						顺序执行，失败后不执行后面步骤
        *	|						或，前者没结果，执行下一个
        *	(						左括号
        * NULL 操作符号   当表达式编译完成的时候，如果堆栈中的内容都弹出，只留下该符号，才代表编译成功。
        * */

        LEFT_BRACKET('(', 0),
        CONCAT('>', 1),
        AND('+', 1),
        MERGE('|', 2),
        /**
         * NULL is the sentinel '#'. isOperator('#') is true, yet valueOf('#') yields NULL like any
         * non-operator character.
         */
        NULL('#', -1);

        private char character;
        private int priority; //优先级别

        /**
         * Priorities run NULL -1 < LEFT_BRACKET 0 < CONCAT = AND 1 < MERGE 2, so every binary
         * operator compares above an open bracket, e.g. AND.cmp(LEFT_BRACKET) = 1 - 0 = 1.
         */
        private Operator(char character, int priority) { //priority为优先级，值越大优先级越高
            this.character = character;
            this.priority = priority;
        }

        //判断表达式中的某个字符是否是操作符
        public static boolean isOperator(char ch) {
            // Scans every constant, so '(' counts as an operator too, while ')' has no constant
            // and gives false.
            Operator[] operators = Operator.values();
            for (Operator op : operators) {
                if (ch == op.value()) {
                    return true;
                }
            }
            return false;
        }

        //比较两个操作符的优先级的高低
        public int cmp(Operator op) {
            // Positive when this binds tighter, e.g. MERGE.cmp(CONCAT) = 2 - 1 = 1; zero for equal
            // priority.
            return priority - op.priority;
        }

        /*
         * 返回字符表达形式
         */
        public char value() {
            return character;
        }

        /*
         * 返回字符对应的操作符，不是操作符时返回NULL
         */
        public static Operator valueOf(char ch) {
            // Only the four real operator characters are mapped; ')' and every other character
            // fall through to NULL. This overload takes a char and sits beside the enum's own
            // valueOf(String).
            switch (ch) {
                case '(':
                    return LEFT_BRACKET;
                case '+':
                    return AND;
                case '>':
                    return CONCAT;
                case '|':
                    return MERGE;
            }
            return NULL;
        }
    }
}
