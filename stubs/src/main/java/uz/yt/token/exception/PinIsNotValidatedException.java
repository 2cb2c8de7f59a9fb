/*
 * Stand-in for the maker's token library (uz.yt.token), which is not served:
 * the operation needs a PIN that has not been validated.
 */
package uz.yt.token.exception;

import uz.yt.token.service.Service;

public class PinIsNotValidatedException extends ServiceException {

    public PinIsNotValidatedException(Service.PinType pinType) {
        super(pinType + " is not validated");
    }
}
