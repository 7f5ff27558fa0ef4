package com.apple.atve.luna;

/**
 * receives information about the Accessibility (AX) tree
 */
@SuppressWarnings("UnusedDeclaration")
public interface AxVirtualViewInterface {
    /**
     * updates the AX tree
     *
     * @param tree sets the AX tree
     */
    public void updateAXTree(String tree);
}
