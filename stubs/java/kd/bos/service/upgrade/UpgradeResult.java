// Stand-in for the host platform: the outcome of an upgrade step.
package kd.bos.service.upgrade;

public class UpgradeResult {
}
