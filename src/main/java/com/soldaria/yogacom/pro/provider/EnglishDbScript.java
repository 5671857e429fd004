/*
 * Supplies the English texts for the version 1 database; LocalizedDbScript inserts them with its
 * shared ids, identifiers and durations.
 */
package com.soldaria.yogacom.pro.provider;

public class EnglishDbScript extends LocalizedDbScript {
    public EnglishDbScript() {
        // Position gives the id from 1: "Standing" becomes asana_position_type 1. The twelve asana
        // strings pair with the six ASANAS rows, so "Alternate Nostril Breathing" is asana 6, the
        // breathing one with a video. Fewer strings would make upgrade throw an index error.
        super(new String[]{"Standing", "Seated"},
                new String[]{"Beginner", "Advanced"},
                new String[]{"Beginner", "Intermediate"},
                new String[]{"Flexibility", "Relaxation"},
                new String[]{
                        "Mountain Pose", "Stand tall with your feet together.",
                        "Tree Pose", "Balance on one leg.",
                        "Chair Pose", "Bend your knees as if sitting down.",
                        "Seated Forward Bend", "Fold forward over your legs.",
                        "Bound Angle Pose", "Sit with the soles of your feet together.",
                        "Alternate Nostril Breathing", "Breathe through one nostril at a time."},
                new String[]{
                        "Morning Stretch", "A short, gentle start to the day.",
                        "Deep Stretch", "Longer holds for more flexibility.",
                        "Evening Calm", "Slow poses and breathing to relax."});
    }
}
