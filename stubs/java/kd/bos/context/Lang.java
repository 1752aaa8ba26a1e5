// Stand-in for the host platform: languages of a request.
package kd.bos.context;

public enum Lang {
    zh_CN, en_US
}
