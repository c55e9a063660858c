/*
 * Concrete Item with no extra fields, so Gson can create picture items.
 */
package com.gallavio.sapi.models.media;

public class Picture extends Item {
}
