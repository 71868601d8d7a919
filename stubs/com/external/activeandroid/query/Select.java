/*
 * Stand-in for the ActiveAndroid ORM's Select query builder: from(model class), where(sql with
 * ? placeholders, bound values), orderBy, limit, then execute() for the loaded models or
 * executeSingle() for the first one. Own code written from its callers.
 */
package com.external.activeandroid.query;

import com.external.activeandroid.ActiveAndroid;
import com.external.activeandroid.DataBaseModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Select {
    private Class<? extends DataBaseModel> type;
    private String where;
    private final List<Object> args = new ArrayList<Object>();
    private String orderBy;
    private String limit;

    public Select from(Class<? extends DataBaseModel> type) {
        this.type = type;
        return this;
    }

    /** Adds a condition (ANDed with earlier ones); each ? is bound to the next argument. */
    public Select where(String clause, Object... args) {
        where = where == null ? "(" + clause + ")" : where + " AND (" + clause + ")";
        if (args != null) {
            this.args.addAll(Arrays.asList(args));
        }
        return this;
    }

    public Select orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public Select limit(int limit) {
        this.limit = String.valueOf(limit);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends DataBaseModel> List<T> execute() {
        if (type == null) {
            throw new IllegalStateException("Select.from(Class) was not called");
        }
        return ActiveAndroid.query((Class<T>) type, where, args.toArray(), orderBy, limit);
    }

    /** The first matching model, or null. */
    public <T extends DataBaseModel> T executeSingle() {
        if (limit == null) {
            limit = "1";
        }
        List<T> list = execute();
        return list.isEmpty() ? null : list.get(0);
    }
}
