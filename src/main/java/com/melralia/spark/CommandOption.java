package com.melralia.spark;

/**
 * One -name option of a command: a value, or for a flag the name alone.
 */
public class CommandOption
{
    private final String name;
    private final String description;
    private final boolean required;
    private String value = null;
    private boolean defaultValue = true;

    public CommandOption(String name, String description, boolean required)
    {
        this.name = name;
        this.description = description;
        this.required = required;
    }

    /**
     * The value that getValue gives until the option is given on the command line.
     */
    public CommandOption(String name, String description, boolean required, String defaultValue)
    {
        this(name, description, required);
        this.value = defaultValue;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public boolean isRequired()
    {
        return required;
    }

    /**
     * The value given, "" for a flag, the default, or null.
     */
    public String getValue()
    {
        return value;
    }

    public boolean hasValue()
    {
        return value != null;
    }

    /**
     * True until the option is given on the command line.
     */
    public boolean isDefaultValue()
    {
        return defaultValue;
    }

    void setValue(String value)
    {
        this.value = value;
        defaultValue = false;
    }
}
