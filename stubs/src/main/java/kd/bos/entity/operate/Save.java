/*
 * Stand-in for the host platform's Save form operation.
 */
package kd.bos.entity.operate;

public class Save extends FormOperate {
    public Save(String operateKey) {
        super(operateKey);
    }
}
