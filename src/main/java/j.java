// The common type of the form items that a q holds
public interface j {
}
