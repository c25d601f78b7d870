// Stand-in for the host platform's script engine runtime exception.
package kd.bos.script.jsengine;

public class KRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KRuntimeException(String message) {
        super(message);
    }
}
