package ru.dordania.dbtool.repository;

/**
 * A column of model M: its JPA attribute name and its value in a model.
 */
public interface IColumnEnumerator<M> {
    /**
     * This is the JPA attribute name, which need not match the database column name.
     */
    String getAttributeName();
    Object get(M model);
}
