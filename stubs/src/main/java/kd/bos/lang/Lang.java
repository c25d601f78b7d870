// Stand-in for the host platform's language enumeration.
package kd.bos.lang;

public enum Lang {
    zh_CN,
    en_US
}
