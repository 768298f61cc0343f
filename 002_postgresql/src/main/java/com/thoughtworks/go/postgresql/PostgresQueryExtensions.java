package com.thoughtworks.go.postgresql;

import com.thoughtworks.go.database.QueryExtensions;

/**
 * PostgreSQL takes the server's queries as they are written.
 */
public class PostgresQueryExtensions extends QueryExtensions {
}
