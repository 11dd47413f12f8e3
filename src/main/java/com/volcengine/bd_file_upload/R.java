package com.volcengine.bd_file_upload;

public final class R {
  private R() {}
}
