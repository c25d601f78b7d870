package kd.fi.bcm.fel.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a parsed expression: a number, a name, a calculated call ('@uuid@'), or an operator
 * with its operands as children. Its text form (toString) has no blanks and puts each binary
 * operation in parentheses, so expressions that differ only in blanks or redundant parentheses
 * give the same text.
 */
public class FelNode {

    public enum Kind {
        NUMBER, NAME, CALL, OPERATOR
    }

    private final Kind kind;
    private final String text;
    private final List<FelNode> children = new ArrayList<>(2);

    public FelNode(Kind kind, String text) {
        this.kind = kind;
        this.text = text;
    }

    public Kind getKind() {
        return kind;
    }

    /**
     * For a name the name, for a call the uuid between the '@', for an operator its sign.
     */
    public String getText() {
        return text;
    }

    public List<FelNode> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        if (kind == Kind.CALL) {
            return "@" + text + "@";
        }
        if (kind != Kind.OPERATOR) {
            return text;
        }
        if (children.size() == 1) {
            return text + children.get(0);
        }
        return "(" + children.get(0) + text + children.get(1) + ")";
    }
}
