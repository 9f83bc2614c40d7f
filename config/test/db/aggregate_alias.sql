-- Parameter id 1 (GAggregatePa.AGGREGATE_PARAM_ID) reuses its own matchings.
INSERT INTO aggregate_alias (paramID, alias) VALUES (1, 1);
