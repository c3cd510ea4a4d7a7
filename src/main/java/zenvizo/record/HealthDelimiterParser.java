package zenvizo.record;

import zenvizo.record.cci.RecordParser;

/**
 * Parses HPRIM and HL7 messages: the group delimiter parser that reads the
 * delimiters of the message from its header segment (the twin of
 * HealthDelimiterAssembler).
 */
public class HealthDelimiterParser extends GroupDelimiterParser implements RecordParser
{
}
