/*
 * Serializable type with no fields or methods, marked for Jackson serialization.
 */
package com.jalrovik.dto;

import java.io.Serializable;

import tools.jackson.databind.annotation.JsonSerialize;

@JsonSerialize
public class UhfBasicRequestDTO implements Serializable { }
