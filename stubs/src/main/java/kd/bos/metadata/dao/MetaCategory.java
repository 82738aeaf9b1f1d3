/*
 * Stand-in for the host platform's metadata kinds.
 */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity, Form
}
