// Stand-in for the host platform's four-value tuple.
package kd.bos.dataentity;

import java.io.Serializable;

/**
 * Four values kept together.
 */
public class FourTuple<A, B, C, D> implements Serializable {

    private static final long serialVersionUID = 1L;

    public final A item1;
    public final B item2;
    public final C item3;
    public final D item4;

    public FourTuple(A item1, B item2, C item3, D item4) {
        this.item1 = item1;
        this.item2 = item2;
        this.item3 = item3;
        this.item4 = item4;
    }
}
