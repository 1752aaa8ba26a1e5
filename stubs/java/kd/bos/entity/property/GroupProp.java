// Stand-in for the host platform: a group property of base data.
package kd.bos.entity.property;

public class GroupProp {
}
