package ctag.input.buttons;

/**
 * The button that cancels a running operation.
 */
public class CancelButton extends java.awt.Button {
}
