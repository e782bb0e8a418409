package com.google.firebase.storage.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage

/**
 * Stand-in for firebase-storage-ktx (not served here): the storage stand-in's one instance.
 */
val Firebase.storage: FirebaseStorage
    get() = FirebaseStorage.getInstance()
