/*
 * Stand-in for the host platform's base-data controller: narrows the rows a base-data list offers.
 */
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public interface IBasedataController {
    void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event);
}
