/*
 * Stand-in for the host platform's Donothing form operation.
 */
package kd.bos.entity.operate;

public class Donothing extends FormOperate {
    public Donothing(String operateKey) {
        super(operateKey);
    }
}
