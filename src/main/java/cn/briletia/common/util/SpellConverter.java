/*
 * Holds only Spell, a serializable pair of two strings, fullSpell and firstSpell, with getters,
 * setters and a readable toString.
 */
package cn.briletia.common.util;

import java.io.Serializable;

public class SpellConverter {

    /**
     * Holds fullSpell and firstSpell. Both are mutable and may be null.
     */
    public static class Spell implements Serializable {

        /**
         * A fixed serialVersionUID keeps serialized instances readable while the fields stay
         * compatible.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Spell keeps Object's equals and hashCode, so two instances holding the same strings
         * compare unequal.
         */
        private String fullSpell;
        private String firstSpell;

        /**
         * Stores both arguments as given with no checks; fullSpell comes first, and since both are
         * Strings a swapped call still compiles.
         */
        public Spell(String fullSpell, String firstSpell) {
            this.fullSpell = fullSpell;
            this.firstSpell = firstSpell;
        }

        public String getFirstSpell() {
            return firstSpell;
        }
        public String getFullSpell() {
            return fullSpell;
        }

        public void setFirstSpell(String firstSpell) {
            this.firstSpell = firstSpell;
        }

        public void setFullSpell(String fullSpell) {
            this.fullSpell = fullSpell;
        }

        public String toString() {
            // Null fields print as empty, e.g. "Full: , First: ".
            return "Full: " + (this.fullSpell != null ? this.fullSpell : "") + ", First: " + (this.firstSpell != null ? this.firstSpell : "");
        }
    }
}
