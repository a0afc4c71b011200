/*
 * Turns strings into Base64 text after XOR-ing each char with the key, and back; decrypt undoes
 * encrypt because XOR with the same key restores each char.
 */
package com.meldeza.pf.billing;

import android.util.Base64;

import javax.annotation.Nonnull;

/**
 * Class for encrpt and decrypt the data
 */
final class Encryption {

  @Nonnull
  static String decrypt(@Nonnull String base64Data, @Nonnull String key) {
    return xor(new String(Base64.decode(base64Data, Base64.DEFAULT)), key);
  }

  @Nonnull
  static String encrypt(@Nonnull String data, @Nonnull String key) {
    return new String(Base64.encode(xor(data, key).getBytes(), Base64.DEFAULT));
  }


  /**
   * Key chars repeat by i % keyLen, e.g. 5 data chars with a 2-char key use key indexes 0,1,0,1,0;
   * an empty key throws ArithmeticException once data is non-empty.
   */
  @Nonnull
  private static String xor(@Nonnull String data, @Nonnull String key) {
    char[] dataArray = data.toCharArray();
    int len = dataArray.length;
    char[] keyArray = key.toCharArray();
    int keyLen = keyArray.length;

    char[] resultArray = new char[len];
    for (int i = 0; i < len; i++) {
      resultArray[i] = (char) (dataArray[i] ^ keyArray[i % keyLen]);
    }
    return new String(resultArray);
  }
}
