// Stand-in for the host platform's level of an operation error.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning,
    Error,
    FatalError
}
