package zenvizo.record;

/**
 *
 * A generic validator based on HealthValidator.
 *
 */

public class GenericValidator extends RecordValidatorImpl { }
