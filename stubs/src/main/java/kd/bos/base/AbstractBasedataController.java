/*
 * Stand-in for the host platform's base-data controller base: adds no filter of its own.
 */
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public abstract class AbstractBasedataController implements IBasedataController {
    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
    }
}
