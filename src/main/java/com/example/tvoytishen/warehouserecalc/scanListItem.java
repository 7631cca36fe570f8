/*
 * Holds one scan-list row as five public mutable fields (barcode, guid, count, good and goodkind),
 * which the adapter reads directly for display.
 */
package com.example.tvoytishen.warehouserecalc;

//строка списка результатов сканирования
public class scanListItem {
    public String barcode;
    public String guid;
    public int count;
    public String good;
    public String goodkind;

    public scanListItem(String barcode, String guid, int count, String good, String goodkind) {
        this.barcode = barcode;
        this.guid = guid;
        this.count = count;
        this.good = good;
        this.goodkind = goodkind;
    }
}
