/*
 * Supplies German texts for version 1 of the database, inserted by LocalizedDbScript with the same
 * ids, identifiers and durations in every language.
 */
package com.soldaria.yogacom.pro.provider;

public class GermanDbScript extends LocalizedDbScript {
    public GermanDbScript() {
        // Each name–information pair must stay in the same order as ASANAS. "Berghaltung" is asana
        // 1, with identifier "1", and "Schmetterling" is asana 5, with identifier "111.1".
        // Reordering the pairs would attach texts to the wrong asana. Extra strings beyond the
        // expected pairs are ignored.
        super(new String[]{"Stehend", "Sitzend"},
                new String[]{"Anfänger", "Fortgeschritten"},
                new String[]{"Anfänger", "Mittelstufe"},
                new String[]{"Beweglichkeit", "Entspannung"},
                new String[]{
                        "Berghaltung", "Steh aufrecht, die Füße zusammen.",
                        "Baumhaltung", "Halte das Gleichgewicht auf einem Bein.",
                        "Stuhlhaltung", "Beuge die Knie, als ob du dich setzt.",
                        "Sitzende Vorwärtsbeuge", "Beuge dich über die Beine nach vorn.",
                        "Schmetterling", "Sitz mit den Fußsohlen aneinander.",
                        "Wechselatmung", "Atme abwechselnd durch ein Nasenloch."},
                new String[]{
                        "Morgendehnung", "Ein sanfter Start in den Tag.",
                        "Tiefe Dehnung", "Längeres Halten für mehr Beweglichkeit.",
                        "Abendruhe", "Ruhige Haltungen und Atmung zum Entspannen."});
    }
}
