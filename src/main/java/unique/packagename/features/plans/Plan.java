/*
 * Plain holder for one plan as parsed from the server's JSON by PlansActivity: id, name,
 * description, price, subscription cost, flags and extra text.
 */
package unique.packagename.features.plans;

public class Plan {
	
	private int id;
	private String description;
	private String name;
	private int periodNumber;
	private double price;
	/**
	 * This value, not price, is what PlansActivity passes to the detail screen as its price.
	 */
	private double subscriptionCost;
	/**
	 * Drives the active label in the plan list and makes the buy row unclickable on the detail
	 * screen.
	 */
	private boolean active;
	private boolean available;
	private String extra;
	
	

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPeriodNumber(int periodNumber) {
		this.periodNumber = periodNumber;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getSubscriptionCost() {
		return subscriptionCost;
	}
	
	public void setSubscriptionCost(double subscriptionCost) {
		this.subscriptionCost = subscriptionCost;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public void setExtra(String extra) {
		this.extra = extra;	
	}

}
