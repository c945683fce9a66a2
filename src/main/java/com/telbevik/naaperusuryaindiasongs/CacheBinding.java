package com.telbevik.naaperusuryaindiasongs;

/**
 * Holder the screens keep beside their cache service connection. It is only a field type: the
 * screens set it to null when the service disconnects and nothing else uses it.
 */
final class CacheBinding {
}
