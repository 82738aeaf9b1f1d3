/*
 * Receives each failure an organization check finds, against the organization it concerns.
 */
package kd.bos.org.opplugin;

import kd.bos.entity.ExtendedDataEntity;

@FunctionalInterface
public interface IOrgOpValidatorHandler {
    void handle(ExtendedDataEntity dataEntity, String errorMsg);
}
