/*
 * Declares no members; loadRemoteTemplates takes a list of this type.
 */
package com.velronia.sradef.handler.webservice;

public class Template {
}
