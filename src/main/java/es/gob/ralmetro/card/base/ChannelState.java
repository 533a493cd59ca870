/*
 * Names the states the secure channel with the card can be in.
 */
package es.gob.ralmetro.card.base;

/** Estados del canal seguro con la tarjeta. */
public enum ChannelState {
    PACE,
    PIN,
    USER,
    EAC_ST
}
