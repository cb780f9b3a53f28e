// Stand-in for the vendor IR code library com.ircode.util.IRCode (obfuscated, backed by native IR
// code tables that can't be had): a plain in-memory table of a few TV, AC, DVD and fan brands so the
// remote-control screens run. Brand codes and brand indexes are the brand's place in its list,
// counted from 1 (0 is the unknown brand); each brand has a few code sets, and a code value is
// brandCode * 100 + the code set's index. The brand names are the ones in the app's
// BRAND_*_EXTRA_LIST arrays.
package com.ircode.util;

import java.util.Arrays;

public class IRCode {
  private static final String[] TV = { "Sony", "Samsung", "LG", "Philips", "Panasonic", "Sharp", "Toshiba", "Hitachi" };
  private static final String[] AC = { "Daikin", "Gree", "Midea", "Mitsubishi", "Panasonic", "Carrier" };
  private static final String[] DVD = { "Sony", "Philips", "Pioneer", "Samsung", "LG", "Denon" };
  private static final String[] FAN = { "Dyson", "Honeywell", "Vornado", "Lasko" };

  /** Loads the tables (the library's init); the stand-in's tables are already there. */
  public void m() {
  }

  /** The TV code value (behind sendIrKey) of code set index for a brand code, or -1 for no such brand or set. */
  public int k(int brandCode, int index) {
    return code(TV, brandCode, index);
  }

  /**
   * The code value behind IPCSettingRemoteCtrl.queryIrCode (the library's other code table), or -1
   * for no such brand or set; the app uses it for DVD, so the stand-in reads it from its DVD table.
   */
  public int f(int brandCode, int index) {
    return code(DVD, brandCode, index);
  }

  /** AC brand name of a brand code, null when unknown. */
  public String b(int brandCode) { return name(AC, brandCode); }
  /** DVD brand name of a brand code, null when unknown. */
  public String e(int brandCode) { return name(DVD, brandCode); }
  /** Fan brand name of a brand code, null when unknown. */
  public String h(int brandCode) { return name(FAN, brandCode); }
  /** TV brand name of a brand code, null when unknown. */
  public String j(int brandCode) { return name(TV, brandCode); }

  public String getAcBrand(int brandCode) { return name(AC, brandCode); }
  public String getTvBrand(int brandCode) { return name(TV, brandCode); }
  public String getDvdBrand(int brandCode) { return name(DVD, brandCode); }

  public int getAcBrandCode(String brand) { return index(AC, brand); }
  public int getTvBrandCode(String brand) { return index(TV, brand); }
  public int getDvdBrandCode(String brand) { return index(DVD, brand); }

  public int getAcBrandIndex(String brand) { return index(AC, brand); }
  public int getTvBrandIndex(String brand) { return index(TV, brand); }
  public int getDvdBrandIndex(String brand) { return index(DVD, brand); }

  public int getAcCodeCount(int brandCode) { return count(AC, brandCode); }
  public int getTvCodeCount(int brandCode) { return count(TV, brandCode); }
  public int getDvdCodeCount(int brandCode) { return count(DVD, brandCode); }

  public int getTvKeyCount(int brandCode) { return count(TV, brandCode); }
  public int getDvdKeyCount(int brandCode) { return count(DVD, brandCode); }

  private static String name(String[] table, int brandCode) {
    return brandCode >= 1 && brandCode <= table.length ? table[brandCode - 1] : null;
  }

  private static int index(String[] table, String brand) {
    int i = Arrays.asList(table).indexOf(brand);
    return i < 0 ? -1 : i + 1;
  }

  /** Two to four code sets a brand; none for an unknown brand. */
  private static int count(String[] table, int brandCode) {
    return name(table, brandCode) == null ? 0 : 2 + brandCode % 3;
  }

  private static int code(String[] table, int brandCode, int index) {
    return index >= 0 && index < count(table, brandCode) ? brandCode * 100 + index : -1;
  }
}
