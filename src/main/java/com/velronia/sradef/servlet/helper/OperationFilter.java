/*
 * Maps an HTTP request to a string, which Worker uses as its operation.
 */
package com.velronia.sradef.servlet.helper;

import javax.servlet.http.HttpServletRequest;

public interface OperationFilter
{
    public String filter(HttpServletRequest request);
}
