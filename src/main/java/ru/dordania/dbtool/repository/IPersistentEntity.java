/*
 * Contract for models carrying a numeric id and a soft-delete flag.
 */
package ru.dordania.dbtool.repository;

public interface IPersistentEntity {
    void setId(long id);
    long getId();
    boolean isRemove();
    void setRemove(boolean remove);
}
