/*
 * Pairs a list of image URL strings with one index, which nothing here checks against the list
 * size.
 */
package com.dranozo.messenger.ui

data class ImageViewer(val urls: List<String>, val index: Int)
