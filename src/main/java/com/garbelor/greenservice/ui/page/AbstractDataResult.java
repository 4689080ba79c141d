/*
 * Holds one loaded batch: the values, a maxItems count, and an error text and error code, both of
 * which start as empty strings.
 */
package com.garbelor.greenservice.ui.page;

import java.util.ArrayList;

public class AbstractDataResult<T>
{
    public ArrayList<T> values;

    public int maxItems;

    public String error = "";

    public String errorCode = "";

}
