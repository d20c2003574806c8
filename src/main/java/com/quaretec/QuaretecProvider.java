/*
 * A ContentProvider used only for its onCreate hook, which passes the provider's context to
 * SdkManager.initWithContext. Every data operation returns null or 0 and ignores its arguments.
 */
package com.quaretec;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.dravatra.impl.SdkManager;

public 	class QuaretecProvider extends ContentProvider {
  @Override
  public boolean onCreate() {
    SdkManager.initWithContext(getContext());
    // SDK initialisation has already been started when this false is returned. On Android, false
    // means the provider reports that it did not load successfully.
    return false;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
