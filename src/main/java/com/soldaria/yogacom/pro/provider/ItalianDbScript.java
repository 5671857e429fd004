/*
 * Supplies Italian texts for version 1 of the database; the parent class pairs them with the ids
 * and data that all languages share.
 */
package com.soldaria.yogacom.pro.provider;

public class ItalianDbScript extends LocalizedDbScript {
    public ItalianDbScript() {
        // The title arrays may have any length, since each entry becomes a row with id i + 1. The
        // asanas array needs exactly six pairs and the programs array three, read at indices 2 * i
        // and 2 * i + 1. "Calma serale" thus becomes program 3, which lasts 2400 seconds.
        super(new String[]{"In piedi", "Seduto"},
                new String[]{"Principiante", "Avanzato"},
                new String[]{"Principiante", "Intermedio"},
                new String[]{"Flessibilità", "Rilassamento"},
                new String[]{
                        "Montagna", "Stai dritto con i piedi uniti.",
                        "Albero", "Resta in equilibrio su una gamba.",
                        "Sedia", "Piega le ginocchia come per sederti.",
                        "Pinza seduta", "Piegati in avanti sulle gambe.",
                        "Farfalla", "Siedi con le piante dei piedi unite.",
                        "Respirazione alternata", "Respira da una narice alla volta."},
                new String[]{
                        "Allungamento mattutino", "Un inizio dolce della giornata.",
                        "Allungamento profondo", "Posizioni più lunghe per la flessibilità.",
                        "Calma serale", "Posizioni lente e respiro per rilassarti."});
    }
}
