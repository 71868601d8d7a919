package com.ZalteZa.model;

import com.external.androidquery.callback.AjaxCallback;

/**
 * The callback every model request goes through; BeeQuery runs it.
 */
public class BeeCallback<T> extends AjaxCallback<T> {
}
