/*
 * Names the two tabs of the media picker, Gallery and Files.
 */
package com.dranozo.messenger.ui

enum class MediaPickerTab { Gallery, Files }
