package es.gob.ralmetro.card.channel;

/** Tarjeta que se comunica por un canal seguro. */
public interface SecureChannelCard {
}
