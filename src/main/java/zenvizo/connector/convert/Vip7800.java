package zenvizo.connector.convert;

/**
 * The Bull VIP7800 terminal: a VIP7700 for the connector.
 */
public class Vip7800 extends Vip7700
{
}
