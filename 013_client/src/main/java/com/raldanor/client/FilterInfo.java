package com.raldanor.client;

/**
 * File filter information for a single filter.
 * 
 */
class FilterInfo {
    /**
     * The description for the filter.
     */
    private final String  description;

    /**
     * The value for the filter.
     */
    private final String  value;

    /**
     * Whether the filter is selected.
     */
    private final boolean isSelected;

    /**
     * Creates a new instance of file filter information.
     * 
     * @param description
     *            A user readable description of the filter
     * @param value
     *            The filter value
     * @param isSelected
     *            Whether the provided filter is selected
     */
    FilterInfo( final String description, final String value,
            final boolean isSelected ) {
        super();

        /*
         * Check.
         */
        if (ClientUtils.isVoid( description )) {
            // Void descriptions and values are rejected, so equals and hashCode can dereference
            // both fields without null checks.
            throw new IllegalArgumentException( "Null description" );
        }
        if (ClientUtils.isVoid( value )) {
            throw new IllegalArgumentException( "Null value" );
        }

        /*
         * Assign.
         */
        this.description = description;
        this.value = value;
        this.isSelected = isSelected;
    }

    /**
     * Returns the description of the filter.
     * 
     * @return The description of the filter.
     */
    String getDescription() {
        return this.description;
    }

    /**
     * Returns the value of the filter.
     * 
     * @return The value of the filter.
     */
    String getValue() {
        return this.value;
    }

    /**
     * Returns whether this is a selected filter.
     * 
     * @return Whether this is a selected filter.
     */
    boolean isSelected() {
        return this.isSelected;
    }

    /*
     * (non-Javadoc) Object implementation.
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Only description and value are hashed, matching equals. Two filters that differ only in
        // isSelected are equal.
        final int prime = 31;
        int result = 1;
        result = prime * result + this.description.hashCode();
        result = prime * result + this.value.hashCode();
        return result;
    }

    /*
     * (non-Javadoc) Object implementation.
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( final Object obj ) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Classes are compared exactly, so an instance of a subclass is never equal to a
        // FilterInfo.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FilterInfo other = ( FilterInfo ) obj;
        if (!this.description.equals( other.description )) {
            return false;
        }
        if (!this.value.equals( other.value )) {
            return false;
        }
        return true;
    }

}
