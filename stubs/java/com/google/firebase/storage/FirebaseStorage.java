package com.google.firebase.storage;

/**
 * Stand-in for Firebase Storage (not served here, and its cloud cannot be reached): references
 * can be made, but every download fails.
 */
public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReferenceFromUrl(String url) {
        return new StorageReference(url);
    }
}
