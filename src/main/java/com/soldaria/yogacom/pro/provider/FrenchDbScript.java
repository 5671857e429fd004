/*
 * Supplies French texts for version 1 of the database; each title gets the id of its position, and
 * the shared asana and program rows supply everything that is not text.
 */
package com.soldaria.yogacom.pro.provider;

public class FrenchDbScript extends LocalizedDbScript {
    public FrenchDbScript() {
        // "Débutant" appears in two arrays, but these arrays fill the asana_level and
        // program_level tables, so both rows can have id 1. The programs array holds three
        // name–information pairs for the 600, 1500 and 2400 second programs.
        super(new String[]{"Debout", "Assis"},
                new String[]{"Débutant", "Avancé"},
                new String[]{"Débutant", "Intermédiaire"},
                new String[]{"Souplesse", "Détente"},
                new String[]{
                        "Montagne", "Tenez-vous droit, les pieds joints.",
                        "Arbre", "Tenez en équilibre sur une jambe.",
                        "Chaise", "Pliez les genoux comme pour vous asseoir.",
                        "Pince assise", "Penchez-vous en avant sur les jambes.",
                        "Papillon", "Asseyez-vous, plantes des pieds jointes.",
                        "Respiration alternée", "Respirez par une narine à la fois."},
                new String[]{
                        "Étirement du matin", "Un début de journée en douceur.",
                        "Étirement profond", "Des postures plus longues pour la souplesse.",
                        "Calme du soir", "Postures lentes et respiration pour se détendre."});
    }
}
