// Stand-in for the host platform's input of a data set.
package kd.bos.algo;

public interface Input {
}
