/*
 * App configuration class inheriting all settings from ConfigBase unchanged.
 */
package com.norvivel.esaacademy.util;

import app.framework.config.ConfigBase;

public class Config extends ConfigBase 
{
}
