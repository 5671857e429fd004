/*
 * Supplies Spanish texts for version 1 of the database; only the texts differ from the other
 * languages, while ids, identifiers and durations come from LocalizedDbScript.
 */
package com.soldaria.yogacom.pro.provider;

public class SpanishDbScript extends LocalizedDbScript {
    public SpanishDbScript() {
        // Arrays are read by position: "Sentado" becomes asana_position_type 2, and "Respiración
        // alterna" becomes asana 6, whose breathing video makes is_breathing "1". "Estiramiento
        // profundo" fills program 2, which lasts 1500 seconds. A missing information string would
        // stop upgrade with an index error.
        super(new String[]{"De pie", "Sentado"},
                new String[]{"Principiante", "Avanzado"},
                new String[]{"Principiante", "Intermedio"},
                new String[]{"Flexibilidad", "Relajación"},
                new String[]{
                        "Montaña", "Ponte de pie con los pies juntos.",
                        "Árbol", "Mantén el equilibrio sobre una pierna.",
                        "Silla", "Dobla las rodillas como si te sentaras.",
                        "Pinza sentada", "Inclínate hacia delante sobre las piernas.",
                        "Mariposa", "Siéntate con las plantas de los pies juntas.",
                        "Respiración alterna", "Respira por una fosa nasal cada vez."},
                new String[]{
                        "Estiramiento matinal", "Un comienzo suave del día.",
                        "Estiramiento profundo", "Posturas más largas para ganar flexibilidad.",
                        "Calma nocturna", "Posturas lentas y respiración para relajarte."});
    }
}
