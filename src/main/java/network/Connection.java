package network;

/**
 * The connection BridaNor keeps through setConnection/getConnection. Nothing sets one yet.
 */
public class Connection {
}
