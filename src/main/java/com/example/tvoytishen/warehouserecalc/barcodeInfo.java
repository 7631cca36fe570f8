/*
 * Carries one barcode's data as four public strings (barcode, good, goodkind and guid), set by the
 * constructor and read directly by callers.
 */
package com.example.tvoytishen.warehouserecalc;

//информация о штрихкоде, Gson заполняет её из ответа сервиса по именам полей
public class barcodeInfo {
    public String barcode;
    public String good;
    public String goodkind;
    public String guid;

    public barcodeInfo(String barcode, String good, String goodkind, String guid) {
        this.barcode = barcode;
        this.good = good;
        this.goodkind = goodkind;
        this.guid = guid;
    }
}
