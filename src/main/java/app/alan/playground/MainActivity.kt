package app.alan.playground

/**
 * Keep these codes distinct so results can be told apart.
 */
const val STORAGE_PERMISSION_REQUEST = 1234
const val SCREEN_RECORD_REQUEST_CODE = 1111
const val VIDEO_SCAN_REQUEST = 2001
